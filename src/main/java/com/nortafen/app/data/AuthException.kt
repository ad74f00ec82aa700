package com.nortafen.app.data

/**
 * 认证相关的业务错误。
 */
class AuthException(message: String) : Exception(message)
