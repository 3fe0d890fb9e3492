// Stand-in for the legacy AdMob AdSize that mediation passes along; the app never reads it.
package com.google.ads;

public final class AdSize {
}
