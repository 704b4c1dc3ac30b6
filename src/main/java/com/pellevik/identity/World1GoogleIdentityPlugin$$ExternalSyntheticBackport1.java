/*
 * Declares an empty final class in this package that has no members.
 */
package com.pellevik.identity;

public final /* synthetic */ class World1GoogleIdentityPlugin$$ExternalSyntheticBackport1 {
}
