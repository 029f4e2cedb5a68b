/*
 * Tests EventStore, whose recorded events are read back through get_ads_dataByJs and getEvents as
 * their parsed info objects, in insertion order. Items older than an hour, and info or text that
 * is not JSON, are left out.
 */
package uts.sdk.modules.kyApitools

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
	/**
	 * JUnit makes a new instance for each test, and every test assumes the store starts empty.
	 */
	private val store = EventStore()

	/**
	 * age is in milliseconds and is subtracted from now; for example, 7,200,000 dates an item two
	 * hours back.
	 */
	private fun item(info: String, age: Long = 0) = UTSJSONObject().apply {
		set("timestamp", System.currentTimeMillis() - age)
		set("info", info)
	}

	private fun infos() = JSON.stringify(store.getEvents())

	@Test
	fun recordedEventsComeBackThroughGetAdsDataAsTheirInfoInOrder() {
		store.addEvent(item("""{"n":1}"""))
		// Here the whole item arrives as JSON text, with info as an escaped JSON string inside it.
		store.addEventString("""{"timestamp":${System.currentTimeMillis()},"info":"{\"n\":2}"}""")
		store.addEvent(item("""{"n":3}"""))
		val result = get_ads_dataByJs()
		assertEquals(listOf(200, true, """[{"n":1},{"n":2},{"n":3}]"""), listOf(result.code, result.message, result.data))
	}

	@Test
	fun eventsOlderThanAnHourAndInfoThatIsNotJsonAreLeftOut() {
		store.addEvent(item("""{"old":true}""", 2 * 60 * 60 * 1000))
		store.addEvent(item("not json"))
		store.addEvent(item("""{"n":1}"""))
		assertEquals("""[{"n":1}]""", infos())
	}

	@Test
	fun addEventStringStoresNothingForTextThatIsNotJson() {
		store.addEvent(item("""{"n":1}"""))
		store.addEventString("{not json")
		assertEquals("""[{"n":1}]""", infos())
	}

	@Test
	fun removeEventDropsTheItemAtItsIndexIgnoresOthersAndClearEventsEmptiesTheStore() {
		for (n in 1..3) store.addEvent(item("""{"n":$n}"""))
		// From [1,2,3], removing index 1 leaves [1,3]. Index 2 is then past the end and -1 is
		// negative, so both calls change nothing.
		store.removeEvent(1)
		store.removeEvent(2)
		store.removeEvent(-1)
		assertEquals("""[{"n":1},{"n":3}]""", infos())
		store.clearEvents()
		assertEquals("[]", infos())
	}
}
