package app.cat.behavior

/** The cat's body pose, ordered from standing to lying on its back (pose changes go step by step). */
enum class CatPose { STAND, SIT, LIE_REST, LIE_BACK }
