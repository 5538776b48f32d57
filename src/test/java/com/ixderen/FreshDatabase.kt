package com.ixderen

import com.ixderen.data.VaultDatabase
import org.junit.rules.ExternalResource

/** VaultDatabase keeps its instance in a static, which outlives each test's application: forget it. */
class FreshDatabase : ExternalResource() {
    private fun forget() = VaultDatabase::class.java.getDeclaredField("instance").run {
        isAccessible = true
        (get(null) as VaultDatabase?)?.close()
        set(null, null)
    }

    override fun before() = forget()
    override fun after() = forget()
}
