package com.squareup.a;

/**
 * Stand-in for the shrunk Square library type com.squareup.a.a that MivorioApplication reads.
 * Only the static member the app reads: the shared instance.
 */
public class a {
    public static final a a = new a();
}
