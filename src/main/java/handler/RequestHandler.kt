/*
 * Turns a host request's arguments into a result, and may suspend while doing so.
 */
package handler

import app.store.HandlerRequest

fun interface RequestHandler {
    suspend fun handle(request: HandlerRequest): Any?
}
