package obvanix.analyzergui

import java.awt.Component
import java.awt.Container
import java.awt.Window
import javax.swing.AbstractButton
import javax.swing.JDialog
import javax.swing.SwingUtilities

/** Drives Swing windows in tests: finds them and their components, acts on the EDT, waits without blocking on modal loops. */
object SwingDriver {
    /**
     * Polls every 50 ms on the calling thread; callers wrap Swing reads in edt.
     */
    fun waitFor(what: String, timeoutMs: Long = 20000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    fun dialog(title: String): JDialog {
        var found: JDialog? = null
        waitFor("dialog $title") {
            // Window.getWindows also returns disposed windows; isShowing leaves them out.
            found = Window.getWindows().filterIsInstance<JDialog>().firstOrNull { it.isShowing && it.title == title }
            found != null
        }
        return found!!
    }

    /**
     * Depth-first with the root first; find's index counts in this order.
     */
    fun <T : Component> all(root: Component, type: Class<T>): List<T> {
        val out = ArrayList<T>()
        if (type.isInstance(root)) out.add(type.cast(root))
        if (root is Container) root.components.forEach { out.addAll(all(it, type)) }
        return out
    }

    fun <T : Component> find(root: Component, type: Class<T>, index: Int = 0): T = all(root, type)[index]

    /** Clicks the button with this text later on the EDT, so a modal dialog it opens blocks nobody. */
    fun click(root: Component, text: String) {
        val button = all(root, AbstractButton::class.java).first { it.text == text }
        // doClick runs later on the EDT, so a modal dialog it opens does not block the test
        // thread.
        SwingUtilities.invokeLater { button.doClick() }
    }

    /**
     * Uses invokeAndWait, so this must not be called from the EDT.
     */
    fun <T> edt(block: () -> T): T {
        var result: T? = null
        SwingUtilities.invokeAndWait { result = block() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
