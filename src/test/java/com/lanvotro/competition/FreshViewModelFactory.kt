package com.lanvotro.competition

import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Robolectric gives every test a new Application, but AndroidViewModelFactory keeps the first one
 * in a static field; clearing it lets each test's CompetitionVM open that test's own files.
 */
class FreshViewModelFactory : TestWatcher() {
    override fun starting(description: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}
