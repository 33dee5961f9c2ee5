package com.dranenor.auto.network.http

import okhttp3.Interceptor
import okhttp3.logging.HttpLoggingInterceptor

enum class LogLevel {
    NONE,
    BASIC,
    HEADERS,
    BODY
}

// Logs the HTTP traffic at the given level, handing on to OkHttp's logging interceptor
class HttpLogInterceptor(level: LogLevel) : Interceptor by (HttpLoggingInterceptor().apply {
    this.level = HttpLoggingInterceptor.Level.valueOf(level.name)
})
