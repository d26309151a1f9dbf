package ru.rt.itv.stb.account.api

/**
 * User-data keys read from the stored account.
 */
const val USERDATA_SAN = "USERDATA_SAN"
const val USERDATA_UID = "USERDATA_UID"
