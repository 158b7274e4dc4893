/*
 * Exposes the parameter, selection, parameter-group, file-import and global-parameter operations
 * as one RPC handler table, by implementing the initRPC2 hook declared by RPC2. The four injected
 * controllers supply every handler; this class holds no state of its own and only wires each
 * controller method to a routing constant from ReferencialRouting. The injected Play Configuration
 * goes back out as the first element of the table's tuple.
 */
import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.parameter.domain.Parameter
import fr.aquasys.daeau.referentials.parameter.model.{SelectionInputWithParam}
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import fr.aquasys.rabbitmq.api.{RoutingStore, AquaparcOptions, RPC2}
import fr.aquasys.utils.CommonReadUtil
import globalParameters.GlobalParametersController
import parameter.{ParameterController, ParameterGroupController, SelectionController}
import parameter.model.ParameterFile
import play.api.Configuration
import play.api.libs.json.JsValue

/**
 * Under javax.inject scope, an injector builds one instance, so the table is tied to that one set
 * of injected controllers. The constructor parameters are implicit, so they are also in implicit
 * scope inside the class.
 */
@Singleton
class ParametersModuleController @Inject() (implicit parameterController: ParameterController,
                                            parameterGroupController: ParameterGroupController,
                                            selectionController: SelectionController,
                                            globalParametersController: GlobalParametersController,
                                            configuration: Configuration) extends RPC2 {

  /**
   * Returns the configuration, the REFERENCIAL_PARAMETERS_RPC name, the exchange from
   * RoutingStore.RPC_EXCHANGE and 29 handler entries. Each entry is a method eta-expanded to
   * (JsValue, Map[String, Any], String, String) => String, so a controller method with another
   * signature stops compilation here. After the method comes its routing key, then an optional
   * Class and an optional AquaparcOptions. The Class comes from getClass on a JSON reads value or
   * companion object. For example, Parameter.getClass on PARAMETER_CREATE gives the companion's
   * class, not an instance's. Eight read-all or count routes pass None for the Class. Every entry
   * passes None for the options. Adding a route means appending a tuple with an unused routing
   * constant.
   */
  override def initRPC2()
  : (Configuration, String, String, Seq[((JsValue, Map[String, Any], String, String) => String, String, Option[Class[_]], Option[AquaparcOptions])]) =
    (configuration, REFERENCIAL_PARAMETERS_RPC, RoutingStore.RPC_EXCHANGE, Seq(
      (parameterController.getCount, PARAMETER_COUNT, None, None),
      (parameterController.getParameters, PARAMETER_ALL_READ, None, None),
      (parameterController.getInstallationParameters, INSTALLATION_PARAMETER_ALL_READ, None, None),
      (parameterController.getParameter, PARAMETER_READ, Some(Parameter.codeRead.getClass), None),
      (parameterController.create, PARAMETER_CREATE, Some(Parameter.getClass), None),
      (parameterController.update, PARAMETER_UPDATE, Some(Parameter.getClass), None),
      (parameterController.delete, PARAMETER_DELETE, Some(Parameter.getClass), None),
      (parameterController.getCountDelete, PARAMETER_COUNT_DELETE, Some(Parameter.codeRead.getClass), None),
      (parameterController.purge, PARAMETER_PURGE, Some(Parameter.userRead.getClass), None),
      (parameterController.purgeIsRunning, PARAMETER_PURGE_IS_RUNNING, Some(Parameter.userRead.getClass), None),
      (parameterController.replace, PARAMETER_REPLACE, Some(Parameter.replaceCodeRead.getClass), None),
      (parameterController.getCalculateParameter, PARAMETER_CALCULATE_ALL_READ, None, None),
      (selectionController.getAll, PARAMETER_SELECTION_ALL_READ, None, None),
      (selectionController.create, PARAMETER_SELECTION_CREATE, Some(SelectionInputWithParam.getClass), None),
      (parameterGroupController.getAllParameterGroup, PARAMETER_GROUP_ALL_READ, None, None),
      (parameterGroupController.create, PARAMETER_GROUP_CREATE, Some(parameterGroupController.createParameterGroupReads.getClass), None),
      (parameterGroupController.update, PARAMETER_GROUP_UPDATE, Some(parameterGroupController.updateParameterGroupReads.getClass), None),
      (parameterGroupController.deleteWithLink, PARAMETER_GROUP_DELETE, Some(CommonReadUtil.idReads.getClass), None),
      (parameterGroupController.getAllParameterGroupLink, PARAMETER_GROUP_LINK_ALL_READ, None, None),
      (parameterGroupController.getAllParameterGroupUsages, PARAMETER_GROUP_USAGES_ALL_READ, None, None),
      (parameterController.uploadCSV, REFERENTIAL_PARAMETER_IMPORT_CSV, Some(ParameterFile.getClass), None),
      (parameterController.uploadXML, REFERENTIAL_PARAMETER_IMPORT_XML, Some(ParameterFile.getClass), None),
      (globalParametersController.getAll, GLOBAL_PARAMETER_ALL_READ, Some(CommonReadUtil.userReads.getClass), None),
      (globalParametersController.get, GLOBAL_PARAMETER_READ, Some(globalParametersController.readParameter.getClass), None),
      (globalParametersController.create, GLOBAL_PARAMETER_CREATE, Some(globalParametersController.readParameterUser.getClass), None),
      (globalParametersController.createParameters, GLOBAL_PARAMETERS_CREATE, Some(globalParametersController.readParametersUser.getClass), None),
      (globalParametersController.update, GLOBAL_PARAMETER_UPDATE, Some(globalParametersController.readParameterUser.getClass), None),
      (globalParametersController.updateParameters, GLOBAL_PARAMETERS_UPDATE, Some(globalParametersController.readParametersUser.getClass), None),
      (globalParametersController.delete, GLOBAL_PARAMETER_DELETE, Some(globalParametersController.readParameterUser.getClass), None),
      (globalParametersController.deleteParameters, GLOBAL_PARAMETERS_DELETE, Some(globalParametersController.readParametersUser.getClass), None)
    ))

}
