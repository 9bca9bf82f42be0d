/*
 * Closes the room by passing the server and room to Online.leave.
 */
package com.calrelix.hiddenleaf.data

suspend fun closeRoom(server: String, r: Online.Room) {
    Online.leave(server, r)
}
