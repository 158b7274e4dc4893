// Stand-in for the outside web services that the jobs call (referential service, commune and town-hall XML files,
// establishment, ICPE and address look-ups): serves the records of a data folder over HTTP.
// GET /a/b answers the file <folder>/a/b; with a query, the value of its last parameter (or the text of a
// <Value>...</Value> inside it) names the record: GET /a/b?code=X answers <folder>/a/b/X. 404 where no such file is.
package standin

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.file.{Files, Path, Paths}

object WebService {
  def start(port: Int, folder: Path): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("localhost", port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val record = recordFile(folder, exchange.getRequestURI.getPath, Option(exchange.getRequestURI.getRawQuery))
      val (status, body) = record.filter(Files.isRegularFile(_)).map(file => (200, Files.readAllBytes(file)))
        .getOrElse((404, "Not found".getBytes("UTF-8")))
      val xml = body.headOption.contains('<'.toByte)
      exchange.getResponseHeaders.add("Content-Type", if (status != 200) "text/plain" else if (xml) "application/xml" else "application/json")
      exchange.sendResponseHeaders(status, body.length.toLong)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    server
  }

  def recordFile(folder: Path, path: String, query: Option[String]): Option[Path] = {
    val key = query.filter(_.contains("=")).map(q => URLDecoder.decode(q.split("&").last.split("=", 2)(1), "UTF-8"))
      .map(value => "<Value>(.*?)</Value>".r.findFirstMatchIn(value).map(_.group(1)).getOrElse(value))
    val file = key.foldLeft(folder.resolve(path.stripPrefix("/")))(_.resolve(_)).normalize()
    Some(file).filter(_.startsWith(folder.normalize()))
  }

  def main(args: Array[String]): Unit = {
    val folder = Paths.get(if (args.length > 1) args(1) else ".").toAbsolutePath
    start(args.headOption.map(_.toInt).getOrElse(8089), folder)
    println(s"Serving $folder on http://localhost:${args.headOption.getOrElse("8089")}")
  }
}
