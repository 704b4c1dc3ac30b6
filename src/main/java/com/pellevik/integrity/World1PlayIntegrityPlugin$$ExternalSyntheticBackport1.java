/*
 * An empty final class with no fields or methods.
 */
package com.pellevik.integrity;

public final class World1PlayIntegrityPlugin$$ExternalSyntheticBackport1 {
}
