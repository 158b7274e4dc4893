package support

import fr.aquasys.rabbitmq.api.RPC2
import fr.aquasys.rabbitmq.util.SSEUtil
import fr.aquasys.utils.JobLogUtil
import play.api.Application
import play.api.db.Database
import play.api.inject.bind
import play.api.inject.guice.GuiceApplicationBuilder
import play.api.libs.json.{JsValue, Json}

import java.nio.file.{Files, Path}
import java.sql.Connection
import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

/** The job log lines written during the tests, kept for assertions. */
object JobLogs extends JobLogUtil {
  val lines = ListBuffer[(Long, String, String, String)]()

  override def log(jobExecutionId: Long, state: String, message: String, station: String): Unit = {
    lines.synchronized(lines += ((jobExecutionId, state, message, station)))
    super.log(jobExecutionId, state, message, station)
  }

  def of(jobExecutionId: Long): Seq[(String, String)] = lines.synchronized(lines.filter(_._1 == jobExecutionId).map(l => (l._2, l._3)).toList)
}

/** The broadcasts sent during the tests. */
object Broadcasts extends SSEUtil {
  val sent = ListBuffer[String]()

  override def broadcast(routingKey: String, message: String): Unit = {
    sent.synchronized(sent += routingKey)
    super.broadcast(routingKey, message)
  }
}

/**
 * One application for all tests, built by Guice from application.conf as the program is (the start Module left out,
 * so that each test builds only what it uses), with the database, the broker and the web-service stand-in.
 */
object TestApp {
  lazy val app: Application = new GuiceApplicationBuilder()
    .configure("play.modules.disabled" -> Seq("Module"))
    .overrides(bind[JobLogUtil].toInstance(JobLogs), bind[SSEUtil].toInstance(Broadcasts))
    .build()

  def inject[T: ClassTag]: T = app.injector.instanceOf[T]

  lazy val db: Database = inject[Database]

  def sql[T](block: Connection => T): T = db.withConnection(block)

  /** Calls the handler that the module controller's route table names for this routing key. */
  def route(module: RPC2, routingKey: String, body: JsValue, user: String = "admin"): String =
    module.initRPC2()._4.find(_._2 == routingKey).getOrElse(throw new NoSuchElementException(routingKey))._1(body, Map("user" -> user), "", user)

  def routeJson(module: RPC2, routingKey: String, body: JsValue, user: String = "admin"): JsValue =
    Json.parse(route(module, routingKey, body, user))

  /** The data folder of the web-service stand-in, started once on the port the build points the jobs' URLs at. */
  lazy val serviceFolder: Path = {
    val folder = Files.createTempDirectory("webservice")
    standin.WebService.start(System.getProperty("stub.port", "18089").toInt, folder)
    folder
  }

  /** Replaces the records the web-service stand-in serves: each pair is a path under the folder and its content. */
  def serve(records: (String, String)*): Unit = {
    val folder = serviceFolder
    Files.walk(folder).sorted(java.util.Comparator.reverseOrder()).filter(_ != folder).forEach(p => Files.delete(p))
    records.foreach { case (path, content) =>
      val file = folder.resolve(path)
      Files.createDirectories(file.getParent)
      Files.write(file, content.getBytes("UTF-8"))
    }
  }
}
