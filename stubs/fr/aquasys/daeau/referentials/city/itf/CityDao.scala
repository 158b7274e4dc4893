// Stand-in for the maker's data-access library: writes the cities into communes.
package fr.aquasys.daeau.referentials.city.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.city.model.CityGeo
import javax.inject.Inject
import play.api.db.Database

@ImplementedBy(classOf[AnormCityDao])
trait CityDao {
  /** Updates the known cities, inserts the others when insert is set; returns (updates, inserts). */
  def synchro(cities: Seq[CityGeo], insert: Boolean): (Int, Int)
}

class AnormCityDao @Inject()(db: Database) extends CityDao {
  def synchro(cities: Seq[CityGeo], insert: Boolean): (Int, Int) = db.withTransaction { implicit c =>
    cities.foldLeft((0, 0)) { case ((updates, inserts), city) =>
      if (SQL"""update communes set nom = ${city.name}, x = ${city.x}, y = ${city.y}, typeprojection = ${city.projection},
            population = ${city.population} where codecommune = ${city.code}""".executeUpdate() > 0) (updates + 1, inserts)
      else if (insert) (updates, inserts + SQL"""insert into communes(codecommune, nom, x, y, typeprojection, population)
            values (${city.code}, ${city.name}, ${city.x}, ${city.y}, ${city.projection}, ${city.population})""".executeUpdate())
      else (updates, inserts)
    }
  }
}
