/*
 * User record from a user response, with interests and languages as string lists; every field is
 * nullable.
 */
package com.calvetec.newsfeedsdk.model

class UserResponse(var user: User? = null) {
    class User(
        var id: String? = null,
        var interests: ArrayList<String>? = null,
        var languages: ArrayList<String>? = null
    )
}
