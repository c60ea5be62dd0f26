package com.cydevia.platform.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

public final class TcssToken {
	@NotNull
	public static String create(@NotNull String username, @NotNull String token) {
		
		// Format username and token into a header value and Base64-encode it
		String header = String.format("", "", username, token);
		return Base64.getEncoder().encodeToString(header.getBytes(StandardCharsets.UTF_8));
	}
}
