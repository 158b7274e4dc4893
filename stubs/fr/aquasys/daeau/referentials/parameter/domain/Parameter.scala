// Stand-in for the maker's data-access library: one parameter (row of analyses_parametres) and its message readers.
package fr.aquasys.daeau.referentials.parameter.domain

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{Macro, RowParser}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, Reads, __}

case class Parameter(code: String, name: Option[String] = None, status: Option[String] = None,
                     creationDate: Option[DateTime] = None, updateDate: Option[DateTime] = None, author: Option[String] = None,
                     shortLabel: Option[String] = None, longLabel: Option[String] = None, definition: Option[String] = None,
                     calculate: Option[String] = None, typeParam: Option[String] = None, active: Option[String] = None,
                     unitReference1: Option[String] = None, unitReference2: Option[String] = None, unitReference3: Option[String] = None,
                     unitReference4: Option[String] = None, unitReference5: Option[String] = None, unitReference6: Option[String] = None)

object Parameter {
  implicit val format: Format[Parameter] = Jsonx.formatCaseClassUseDefaults[Parameter]

  val parser: RowParser[Parameter] = Macro.parser[Parameter]("code", "nom", "statut", "datecreation", "datemodification", "auteur",
    "libellecourt", "libellelong", "definition", "calcule", "typeparam", "actif", "unitereference1", "unitereference2",
    "unitereference3", "unitereference4", "unitereference5", "unitereference6")

  val codeRead: Reads[String] = (__ \ "code").read[String]
  val userRead: Reads[String] = (__ \ "user").read[String]
  val replaceCodeRead: Reads[(String, String)] = ((__ \ "code").read[String] and (__ \ "replaceCode").read[String]).tupled
}
