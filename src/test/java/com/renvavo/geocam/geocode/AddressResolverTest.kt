/*
 * Checks the title fallback in AddressResolver. With no feature name set, the title becomes the
 * street and its number joined by a space, while the address is the first address line as given.
 */
package com.renvavo.geocam.geocode

import android.location.Address
import com.renvavo.geocam.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AddressResolverTest {

    @Test
    fun placeWithoutANameIsTitledByStreetAndNumber() {
        val resolver = Host.app.container.addressResolver
        // The shadow geocoder returns this one address for the lookup below.
        shadowOf(resolver.geocoder).setFromLocation(listOf(Address(Locale.US).apply {
            thoroughfare = "Karl Johans gate"
            subThoroughfare = "22"
            locality = "Oslo"
            setAddressLine(0, "Karl Johans gate 22, 0159 Oslo")
        }))

        // runBlocking waits for resolve, which does its lookup on Dispatchers.IO.
        val place = runBlocking { resolver.resolve(59.9127, 10.7461) }

        assertEquals(Place("Karl Johans gate 22", "Karl Johans gate 22, 0159 Oslo"), place)
    }
}
