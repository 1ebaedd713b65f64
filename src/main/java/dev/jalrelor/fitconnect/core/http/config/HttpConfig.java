package dev.jalrelor.fitconnect.core.http.config;

import lombok.Builder;

/**
 * HTTP settings for DefaultHttpService. There are none yet: an empty builder gives OkHttp's
 * defaults.
 */
@Builder
public class HttpConfig {
}
