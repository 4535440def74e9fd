/*
 * Boots the plugin through StandInRun and checks that it is enabled, wrote config.yml, tasks.yml
 * and data.yml at config version 3, and bound both an executor and a tab completer to the naked
 * command.
 */
package io.zenbevan.nakedandbound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PluginLoadTest {

    @Test
    void enablesFromPluginYmlAndWritesItsFiles() throws Exception {
        StandInRun run = new StandInRun();
        assertTrue(run.plugin.isEnabled());
        assertTrue(run.file("config.yml").isFile());
        assertTrue(run.file("tasks.yml").isFile());
        assertTrue(run.file("data.yml").isFile());
        assertEquals(3, run.plugin.getConfig().getInt("config-version"));
        assertNotNull(run.plugin.getCommand("naked").getExecutor());
        assertNotNull(run.plugin.getCommand("naked").getTabCompleter());
    }
}
