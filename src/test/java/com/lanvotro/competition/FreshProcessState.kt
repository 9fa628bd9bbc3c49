package com.lanvotro.competition

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.rules.TestWatcher
import org.junit.runner.Description

/**
 * Robolectric gives every test a new Application and new folders, but AndroidViewModelFactory keeps
 * the first Application and FileProvider the first folders in static fields; clearing both lets
 * each test's CompetitionVM and camera files use that test's own folders.
 */
class FreshProcessState : TestWatcher() {
    override fun starting(description: Description) {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
