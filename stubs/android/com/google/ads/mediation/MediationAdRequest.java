// Stand-in for the legacy AdMob MediationAdRequest that mediation passes along; the app never reads it.
package com.google.ads.mediation;

public final class MediationAdRequest {
}
