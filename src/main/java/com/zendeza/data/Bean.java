package com.zendeza.data;

import java.io.Serializable;

/**
 * Base of the plain data records. Records travel inside Serializable holders (LoginConnection is
 * put in intent extras with its SitesListData), so every record is Serializable.
 */
public class Bean implements Serializable {

	private static final long serialVersionUID = 1L;
}
