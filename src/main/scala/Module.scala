import com.google.inject.AbstractModule
import ping.PingController
import synchro._

/**
 * Guice module listing the controllers and synchronization jobs that must exist from startup.
 */
class Module extends AbstractModule {

  /**
   * asEagerSingleton makes Guice build each class when the injector is created rather than on
   * first request, so these run even if nothing else asks for them. A constructor that throws
   * stops application startup, and binding the same class twice makes Guice reject the module.
   */
  override def configure() = {
    // Binding of controllers
    bind(classOf[ReferencialController]).asEagerSingleton()
    bind(classOf[ActivityModuleController]).asEagerSingleton()
    bind(classOf[AgriModuleController]).asEagerSingleton()
    bind(classOf[AquiferModuleController]).asEagerSingleton()
    bind(classOf[CityModuleController]).asEagerSingleton()
    bind(classOf[ContactsModuleController]).asEagerSingleton()
    bind(classOf[ContributorsModuleController]).asEagerSingleton()
    bind(classOf[CountryModuleController]).asEagerSingleton()
    bind(classOf[CulturesModuleController]).asEagerSingleton()
    bind(classOf[DriveModesModuleController]).asEagerSingleton()
    bind(classOf[FractionModuleController]).asEagerSingleton()
    bind(classOf[HydrologicalEntityModuleController]).asEagerSingleton()
    bind(classOf[IndicatorsModuleController]).asEagerSingleton()
    bind(classOf[ManagementUnitsModuleController]).asEagerSingleton()
    bind(classOf[MethodModuleController]).asEagerSingleton()
    bind(classOf[NetworkModuleController]).asEagerSingleton()
    bind(classOf[ParametersModuleController]).asEagerSingleton()
    bind(classOf[ResourceModuleController]).asEagerSingleton()
    bind(classOf[RotationRulesModuleController]).asEagerSingleton()
    bind(classOf[SandreModuleController]).asEagerSingleton()
    bind(classOf[SectorModuleController]).asEagerSingleton()
    bind(classOf[SupportModuleController]).asEagerSingleton()
    bind(classOf[TaxonModuleController]).asEagerSingleton()
    bind(classOf[UnitModuleController]).asEagerSingleton()
    bind(classOf[WatermassModuleController]).asEagerSingleton()
    bind(classOf[WatershedModuleController]).asEagerSingleton()
    bind(classOf[ZonesModuleController]).asEagerSingleton()
    bind(classOf[ReferencialJobController]).asEagerSingleton()

    bind(classOf[PingController]).asEagerSingleton()

    // Binding of jobs
    bind(classOf[JobSynchroParameters]).asEagerSingleton()
    // Jobs get the same treatment: one instance each, created at startup.
    bind(classOf[JobSynchroUnit]).asEagerSingleton()
    bind(classOf[JobSynchroParametersGroup]).asEagerSingleton()
    bind(classOf[JobSynchroMethod]).asEagerSingleton()
    bind(classOf[JobSynchroTaxon]).asEagerSingleton()
    bind(classOf[JobSynchroSupport]).asEagerSingleton()
    bind(classOf[JobSynchroFraction]).asEagerSingleton()
    bind(classOf[JobSynchroContributor]).asEagerSingleton()
    bind(classOf[JobSynchroNetwork]).asEagerSingleton()
    bind(classOf[JobSynchroCity]).asEagerSingleton()
    bind(classOf[JobSynchroWatermass]).asEagerSingleton()
    bind(classOf[JobSynchroWatershed]).asEagerSingleton()
  }
}
