package org.mellenor.user.jmcclain.holowaa;

/**
 * Empty package-private class with no fields, methods or behaviour.
 */
class LoadTest$1 {}
