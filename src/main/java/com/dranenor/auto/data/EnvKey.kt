/*
 * Environment keys that EnvHelper looks up; each key string equals its constant name.
 */
package com.dranenor.auto.data

enum class EnvKey(val key: String) {
    API_QUERIES_BASE_URL("API_QUERIES_BASE_URL"),
    API_FEED_BASE_URL("API_FEED_BASE_URL"),
    BRAND_LOCATION("BRAND_LOCATION"),
    BRAND_NAME("BRAND_NAME"),
    SENSIC_BASE_URL("SENSIC_BASE_URL")
}
