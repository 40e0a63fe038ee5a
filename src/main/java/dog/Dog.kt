package dog

/** Another name of the dog's script base, as the benches see it. */
typealias Dog = DogScript
