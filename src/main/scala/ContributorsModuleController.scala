/*
 * Exposes the contributor and contributor-group controllers as RPC handlers by extending RPC2 and
 * returning, from initRPC2, the configuration, an RPC routing name, an exchange and a table of
 * handler bindings. Each binding pairs a controller method taking (JsValue, Map[String, Any],
 * String, String) and returning a String with the routing key that selects it. Any registration or
 * dispatch happens in RPC2, which only reads this tuple; the class keeps no state beyond the
 * injected controllers and configuration.
 */
import javax.inject.{Inject, Singleton}

import contributor.controller.{ContributorController, ContributorGroupController}
import fr.aquasys.daeau.referentials.contributor.model._
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting
import fr.aquasys.rabbitmq.api.{AquaparcOptions, RPC2, RoutingStore}
import play.api.Configuration
import play.api.libs.json._

/**
 * A single instance is built by the injector, so the handler table below is bound to one pair of
 * controller instances; the constructor parameters are marked implicit, which makes them available
 * as implicit values anywhere in the class body.
 */
@Singleton
class ContributorsModuleController @Inject()(implicit contributorController: ContributorController,
                                             contributorGroupController: ContributorGroupController,
                                             configuration: Configuration) extends RPC2 {

  /**
   * Every binding is a tuple of handler, routing key, optional class and options; all options here
   * are None. The third element is the runtime class of a reader or companion object, for example
   * Contributor.idRead.getClass, which several station lookups and getCountDelete share, while
   * None marks handlers such as getMax, getCount, purge and the type or statut listings that get
   * no such class. Create, update and delete for contributors pass Contributor.getClass, and the
   * four contributor-group handlers besides getTable all pass the class of
   * contributorGroupParamsUserReads. Adding a handler means appending one tuple with a routing key
   * of its own.
   */
  override def initRPC2(): (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, ReferencialRouting.REFERENCIAL_CONTRIBUTORS_RPC, RoutingStore.RPC_EXCHANGE,
      Seq(
        (contributorController.get, ReferencialRouting.CONTRIBUTOR_READ, Some(Contributor.codeRead.getClass), None),
        (contributorController.getContributorsTable, ReferencialRouting.CONTRIBUTOR_TABLE_READ, Some(ContributorTableInput.getClass), None),
        (contributorController.getWithSiret, ReferencialRouting.CONTRIBUTOR_READ_BY_SIRET, Some(Contributor.siretRead.getClass), None),
        (contributorController.getMax, ReferencialRouting.CONTRIBUTOR_READ_MAX, None, None),
        (contributorController.getCount, ReferencialRouting.CONTRIBUTOR_COUNT, None, None),
        (contributorController.getWithId, ReferencialRouting.CONTRIBUTOR_READ_ID, Some(Contributor.idRead.getClass), None),
        (contributorController.update, ReferencialRouting.CONTRIBUTOR_UPDATE, Some(Contributor.getClass), None),
        (contributorController.create, ReferencialRouting.CONTRIBUTOR_CREATE, Some(Contributor.getClass), None),
        (contributorController.getCountDelete, ReferencialRouting.CONTRIBUTOR_COUNT_DELETE, Some(Contributor.idRead.getClass), None),
        (contributorController.delete, ReferencialRouting.CONTRIBUTOR_DELETE, Some(Contributor.getClass), None),
        (contributorController.purge, ReferencialRouting.CONTRIBUTOR_PURGE, None, None),
        (contributorController.replace, ReferencialRouting.CONTRIBUTOR_REPLACE, Some(Contributor.replaceIdsRead.getClass), None),
        (contributorController.findQualitometerStationContributors, ReferencialRouting.CONTRIBUTOR_QUALITOMETER_ALL_READ, Some(Contributor.idRead.getClass), None),
        (contributorController.findPiezometerStationContributors, ReferencialRouting.CONTRIBUTOR_PIEZOMETER_ALL_READ, Some(Contributor.idRead.getClass), None),
        (contributorController.findPluviometerStationContributors, ReferencialRouting.CONTRIBUTOR_PLUVIOMETER_ALL_READ, Some(Contributor.idRead.getClass), None),
        (contributorController.findHydrologicalStationContributors, ReferencialRouting.CONTRIBUTOR_HYDROLOGICAL_ALL_READ, Some(Contributor.idRead.getClass), None),
        (contributorController.getAll, ReferencialRouting.CONTRIBUTOR_ALL_READ, Some(contributorController.userRead.getClass), None),
        (contributorController.findPiezoTypeContributors, ReferencialRouting.CONTRIBUTOR_PIEZO_TYPE_READ, None, None),
        (contributorController.findPluvioTypeContributors, ReferencialRouting.CONTRIBUTOR_PLUVIO_TYPE_READ, None, None),
        (contributorController.getStatuts, ReferencialRouting.CONTRIBUTOR_STATUT_ALL_READ, None, None),
        (contributorController.getDomains, ReferencialRouting.CONTRIBUTOR_DOMAIN_ALL_READ, None, None),
        (contributorController.getProducers, ReferencialRouting.CONTRIBUTOR_PRODUCER_ALL_READ, None, None),
        (contributorController.getLaboratories, ReferencialRouting.CONTRIBUTOR_LABORATORY_ALL_READ, None, None),
        (contributorController.getDeterminators, ReferencialRouting.CONTRIBUTOR_DETERMINATOR_ALL_READ, None, None),
        (contributorGroupController.getTable, ReferencialRouting.CONTRIBUTORGROUP_ALL_READ, None, None),
        (contributorGroupController.get, ReferencialRouting.CONTRIBUTORGROUP_READ, Some(contributorGroupController.contributorGroupParamsUserReads.getClass), None),
        (contributorGroupController.create, ReferencialRouting.CONTRIBUTORGROUP_CREATE, Some(contributorGroupController.contributorGroupParamsUserReads.getClass), None),
        (contributorGroupController.set, ReferencialRouting.CONTRIBUTORGROUP_UPDATE, Some(contributorGroupController.contributorGroupParamsUserReads.getClass), None),
        (contributorGroupController.delete, ReferencialRouting.CONTRIBUTORGROUP_DELETE, Some(contributorGroupController.contributorGroupParamsUserReads.getClass), None)
      )
    )

}
