package car

import app.landscape.script.ActorScript

/**
 * Base for car scripts, exposing the target already cast to Car.
 */
abstract class CarBase(car: Car) : ActorScript(car) {
    val car: Car = target as Car
}
