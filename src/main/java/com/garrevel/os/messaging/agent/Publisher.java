package com.garrevel.os.messaging.agent;

import java.net.URI;

/**
 * Anything that can be named as the source of a published message. Only its URI is needed.
 */
public interface Publisher {

	/**
	 * Get URI of the publisher
	 * @return
	 */
	public URI getURI();
}
