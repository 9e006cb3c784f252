/*
 * I/O failure carrying a numeric status; apiCall treats status 401 specially.
 */
package com.tcc.staff.data

import java.io.IOException

class ApiException(val status: Int, message: String) : IOException(message)
