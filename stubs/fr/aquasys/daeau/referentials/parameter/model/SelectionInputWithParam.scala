// Stand-in for the maker's data-access library: a parameter selection with the codes of its parameters.
package fr.aquasys.daeau.referentials.parameter.model

import play.api.libs.json.{Json, OFormat}

case class SelectionInputWithParam(id: Option[Int] = None, name: String, parameters: Seq[String] = Nil)

object SelectionInputWithParam {
  implicit val format: OFormat[SelectionInputWithParam] = Json.using[Json.WithDefaultValues].format[SelectionInputWithParam]
}
