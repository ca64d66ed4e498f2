/*
 * Suspends in receive on CatalogRepository.wake until one value is taken.
 */
package eu.fenrilio.myplayer

internal suspend fun step() { CatalogRepository.wake.receive() }
