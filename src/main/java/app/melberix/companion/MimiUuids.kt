/*
 * Fixed UUIDs for the device's service and its status, settings and command endpoints, shared so
 * every caller uses identical identifiers.
 */
package app.melberix.companion

import java.util.UUID

object MimiUuids {
    val SERVICE: UUID = UUID.fromString("b8a7f1e0-3c4d-4e5f-9a1b-6d696d696b79")
    val STATUS: UUID = UUID.fromString("b8a7f1e1-3c4d-4e5f-9a1b-6d696d696b79")
    val SETTINGS: UUID = UUID.fromString("b8a7f1e2-3c4d-4e5f-9a1b-6d696d696b79")
    val COMMAND: UUID = UUID.fromString("b8a7f1e3-3c4d-4e5f-9a1b-6d696d696b79")
}
