/*
 * Starts the whole application as Play's production loader does and checks that every module RPC
 * queue and every sync job queue listed gained exactly one consumer. A single FRACTION_COUNT
 * request is then sent through the broker, and the answer must parse to a JSON number.
 */
import fr.aquasys.rabbitmq.api.Broker
import fr.aquasys.rabbitmq.api.constant.ReferencialRouting._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsNumber, Json}
import play.api.{ApplicationLoader, Environment, Mode, Play}

import scala.util.Try

class ProgramStartTest {
  private val queues = Seq(REFERENCIAL_CONTRIBUTORS_RPC, REFERENCIAL_FRACTION_RPC, REFERENCIAL_METHOD_RPC, REFERENCIAL_NETWORK_RPC,
    REFERENCIAL_PARAMETERS_RPC, REFERENCIAL_SUPPORT_RPC, REFERENCIAL_TAXON_RPC, REFERENCIAL_UNIT_RPC, REFERENCIAL_WATERMASS_RPC,
    REFERENCIAL_WATERSHED_RPC, SYNCHROJOB_PARAMETRE, SYNCHROJOB_UNITE, SYNCHROJOB_PARAMETERGROUP, SYNCHROJOB_METHODE,
    SYNCHROJOB_TAXON, SYNCHROJOB_SUPPORT, SYNCHROJOB_FRACTION, SYNCHROJOB_INTERVENANT, SYNCHROJOB_NETWORK, SYNCHROJOB_CITY,
    SYNCHROJOB_WATERMASS, SYNCHROJOB_BASSINDCE)

  private def consumers(queue: String): Int = {
    val channel = Broker.channel()
    // A passive declare fails when the queue does not exist, which counts as 0 consumers; in
    // RabbitMQ that failure also closes the channel, so the close is wrapped in Try.
    try Try(channel.queueDeclarePassive(queue).getConsumerCount).getOrElse(0) finally Try(channel.close())
  }

  @Test def programServesEveryModuleAndJobOverTheBroker(): Unit = {
    // Counts are taken before start, so consumers already attached elsewhere do not break the
    // exact +1 check.
    val before = queues.map(consumers)
    // Loaded as Play's production server loads it: the start Module binds every module controller and job.
    val context = ApplicationLoader.Context.create(Environment.simple(mode = Mode.Prod))
    val app = ApplicationLoader(context).load(context)
    Play.start(app)
    // Stopping in finally releases the application's consumers even when an assertion fails.
    try {
      assertEquals(before.map(_ + 1), queues.map(consumers))
      val answer = standin.Sender.rpc("RPC_EXCHANGE", FRACTION_COUNT, "{}", "admin", 30)
      // The answer is an Option, and its text is the failure message.
      assertTrue(answer.map(Json.parse).exists(_.isInstanceOf[JsNumber]), answer.toString)
    } finally Play.stop(app)
  }
}
