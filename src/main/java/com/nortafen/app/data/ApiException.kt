/*
 * Plain Exception type that carries only a message string for API failures.
 */
package com.nortafen.app.data

class ApiException(message: String) : Exception(message)
