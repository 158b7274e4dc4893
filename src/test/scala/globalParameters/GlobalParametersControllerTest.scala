/*
 * Tests GlobalParametersController by calling its handlers directly with a body, an empty map, an
 * empty string and a login, then parsing the string each one returns as JSON. Before each test,
 * the parameters are emptied and two users are stored: admin with flag 1 and reader with 0. The
 * tests check that admin can write single and batch parameters, that reader can read but is
 * refused every write, and that malformed bodies get code 400.
 */
package globalParameters

import anorm._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.{JsValue, Json}
import support.TestApp

class GlobalParametersControllerTest {
  private val controller = TestApp.inject[GlobalParametersController]
  /**
   * The login defaults to admin; the bodies also carry a user field of their own.
   */
  private def call(handler: (JsValue, Map[String, Any], String, String) => String, body: JsValue, user: String = "admin") =
    Json.parse(handler(body, Map(), "", user))
  private def parameter(name: String, module: String, value: String) = Json.obj("parameter" -> name, "module" -> module, "value" -> value)

  @BeforeEach def rows(): Unit = TestApp.sql { implicit c =>
    SQL"delete from parametres_sieau".executeUpdate()
    SQL"delete from utilisateurs".executeUpdate()
    SQL"insert into utilisateurs(login, admin) values (${"admin"}, ${"1"}), (${"reader"}, ${"0"})".executeUpdate()
  }

  @Test def adminWritesAndEveryoneReads(): Unit = {
    // One single create plus a batch of two leaves three parameters: colour in SIEAU and in MAP,
    // and size in SIEAU.
    assertEquals(Json.toJson(1), call(controller.create, Json.obj("parameter" -> parameter("colour", "SIEAU", "blue"), "user" -> "admin")))
    assertEquals(Json.toJson(2), call(controller.createParameters, Json.obj("user" -> "admin",
      "parameters" -> Seq(parameter("size", "SIEAU", "10"), parameter("colour", "MAP", "red")))))
    assertEquals(3, (call(controller.getAll, Json.obj("user" -> "reader"), "reader") \\ "parameter").size)
    // Without a module the SIEAU one is read.
    assertEquals("blue", (call(controller.get, Json.obj("parameter" -> "colour", "user" -> "reader")) \ "value").as[String])
    assertEquals("red", (call(controller.get, Json.obj("parameter" -> "colour", "module" -> "MAP", "user" -> "reader")) \ "value").as[String])

    assertEquals(Json.toJson(1), call(controller.update, Json.obj("parameter" -> parameter("colour", "SIEAU", "green"), "user" -> "admin")))
    assertEquals(Json.toJson(2), call(controller.updateParameters, Json.obj("user" -> "admin",
      "parameters" -> Seq(parameter("size", "SIEAU", "12"), parameter("colour", "MAP", "pink")))))
    val stored = call(controller.getAll, Json.obj("user" -> "admin"))
    assertEquals(Set("green", "12", "pink"), (stored \\ "value").map(_.as[String]).toSet)
    // Each of the three updates stamps updateLogin with admin.
    assertEquals(Set("admin"), (stored \\ "updateLogin").map(_.as[String]).toSet)

    // The stored value is pink, yet a body with an empty value still deletes the row, so the row
    // is found by parameter and module.
    assertEquals(Json.toJson(1), call(controller.delete, Json.obj("parameter" -> parameter("colour", "MAP", ""), "user" -> "admin")))
    assertEquals(Json.toJson(2), call(controller.deleteParameters, Json.obj("user" -> "admin",
      "parameters" -> Seq(parameter("size", "SIEAU", ""), parameter("colour", "SIEAU", "")))))
    assertEquals(Json.arr(), call(controller.getAll, Json.obj("user" -> "admin")))
  }

  @Test def nonAdminIsRefusedAndNothingIsWritten(): Unit = {
    val single = Json.obj("parameter" -> parameter("colour", "SIEAU", "blue"), "user" -> "reader")
    val batch = Json.obj("parameters" -> Seq(parameter("colour", "SIEAU", "blue")), "user" -> "reader")
    // All six writes made as reader answer 403, and the line after shows that none of them stored
    // a row.
    Seq(controller.create(single, Map(), "", "reader"), controller.update(single, Map(), "", "reader"),
      controller.delete(single, Map(), "", "reader"), controller.createParameters(batch, Map(), "", "reader"),
      controller.updateParameters(batch, Map(), "", "reader"), controller.deleteParameters(batch, Map(), "", "reader"))
      .foreach(answer => assertEquals(403, (Json.parse(answer) \ "code").as[Int]))
    assertEquals(Json.arr(), call(controller.getAll, Json.obj("user" -> "admin")))
  }

  @Test def malformedBodyIsAnswered400(): Unit = {
    assertEquals(400, (call(controller.get, Json.obj("module" -> "SIEAU")) \ "code").as[Int])
    // parameter must be an object, not a string.
    assertEquals(400, (call(controller.create, Json.obj("parameter" -> "colour", "user" -> "admin")) \ "code").as[Int])
    // getAll fails when the body has no user field, even though call passes admin as the login.
    assertEquals(400, (call(controller.getAll, Json.obj()) \ "code").as[Int])
  }
}
