/*
 * Guice module that builds the referential service's module controllers and synchronisation jobs.
 * Every binding is an eager singleton, so Guice constructs each class once, when the injector is
 * created, even if nothing else asks for it.
 */
import com.google.inject.AbstractModule
import synchro._

class Module extends AbstractModule {

  override def configure() = {
    // Binding of controllers
    bind(classOf[ContributorsModuleController]).asEagerSingleton()
    // Building a module controller first makes Guice inject its referential controller and the
    // Play Configuration, so both must resolve at startup.
    bind(classOf[FractionModuleController]).asEagerSingleton()
    bind(classOf[MethodModuleController]).asEagerSingleton()
    bind(classOf[NetworkModuleController]).asEagerSingleton()
    bind(classOf[ParametersModuleController]).asEagerSingleton()
    bind(classOf[SupportModuleController]).asEagerSingleton()
    bind(classOf[TaxonModuleController]).asEagerSingleton()
    bind(classOf[UnitModuleController]).asEagerSingleton()
    bind(classOf[WatermassModuleController]).asEagerSingleton()
    bind(classOf[WatershedModuleController]).asEagerSingleton()

    // Binding of jobs
    bind(classOf[JobSynchroParameters]).asEagerSingleton()
    // The jobs come from the synchro package; because they are eager, a constructor failure here
    // stops injector creation.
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
