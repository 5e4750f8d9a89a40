/*
 * Supplies random string identifiers, each a version-4 UUID in hyphenated text form.
 */
package dev.ixsavan.yenerys

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()
