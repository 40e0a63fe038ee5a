/*
 * Base for car scripts that exposes the target actor typed as Car.
 */
package car

import rs.lib.mp.gl.actor.ActorScriptBaseOf

abstract class CarBase(car: Car) : ActorScriptBaseOf<Car>(car) {
    val car: Car = target as Car
}
