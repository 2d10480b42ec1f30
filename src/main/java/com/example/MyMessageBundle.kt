/*
 * Declares one constant string naming a message bundle.
 */
package com.example

/**
 * Top-level private, so only code in this file can read it.
 */
private const val BUNDLE = "messages.MyMessageBundle"
