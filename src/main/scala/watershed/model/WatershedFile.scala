package watershed.model

import play.api.libs.json.{Format, Json}

/**
 * A file to import: its text, and whether records already stored (by code) are updated too.
 */
case class WatershedFile(fileContent: String, insertOrUpdate: Boolean, user: Option[String])

object WatershedFile {
  implicit val format: Format[WatershedFile] = Json.format[WatershedFile]
}
