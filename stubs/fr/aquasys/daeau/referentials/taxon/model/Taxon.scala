// Stand-in for the maker's data-access library: one taxon (row of taxons), its JSON format, row parser and code reader.
package fr.aquasys.daeau.referentials.taxon.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.{Macro, RowParser}
import anorm.Macro.ColumnNaming
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.{Format, Reads, __}

case class Taxon(code: String, latinName: Option[String] = None, status: Option[String] = None,
                 creationDate: Option[DateTime] = None, updateDate: Option[DateTime] = None, author: Option[String] = None,
                 writter: Option[String] = None, usualName: Option[String] = None, bibliographicReference: Option[String] = None,
                 comment: Option[String] = None, internalComment: Option[String] = None, elementOf: Option[String] = None,
                 theme: Option[Double] = None, level: Option[Double] = None, active: Option[String] = None,
                 otherCode1: Option[String] = None, refmuseum: Option[String] = None,
                 otherCode2: Option[String] = None, otherCode3: Option[String] = None, otherCode4: Option[String] = None, otherCode5: Option[String] = None, otherCode6: Option[String] = None,
                 otherCode7: Option[String] = None, otherCode8: Option[String] = None, otherCode9: Option[String] = None, otherCode10: Option[String] = None, otherCode11: Option[String] = None,
                 otherCode12: Option[String] = None, otherCode13: Option[String] = None, otherCode14: Option[String] = None,
                 omnidiaSynonym: Option[String] = None, teraOmnidia: Option[String] = None,
                 otherCode15: Option[String] = None, otherCode16: Option[String] = None, otherCode17: Option[String] = None,
                 macrophyteCode: Option[String] = None, spOmnidia: Option[String] = None, aspe: Option[String] = None,
                 worms: Option[String] = None)

object Taxon {
  implicit val format: Format[Taxon] = Jsonx.formatCaseClass[Taxon]

  /** The column of each field: its name in lower case, but for the code, the status and the active flag. */
  val column: String => String = name => Map("code" -> "codetaxon", "status" -> "statut", "active" -> "actif").getOrElse(name, name.toLowerCase)

  val parser: RowParser[Taxon] = Macro.namedParser[Taxon](ColumnNaming(column))

  val readCode: Reads[String] = (__ \ "code").read[String]
}
