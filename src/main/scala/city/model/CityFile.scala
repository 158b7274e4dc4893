package city.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json._

/**
 * Body of a file import: the file's text, and whether records already known are updated too.
 */
case class CityFile(
  fileContent: String,
  insertOrUpdate: Boolean)

object CityFile {
  implicit val writes: Format[CityFile] = Jsonx.formatCaseClass[CityFile]
}
