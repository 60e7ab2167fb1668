package com.milaren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.milaren.core.system.io.FileMonitor;
import com.milaren.util.java6.Java6HashMap;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    /**
     * Keys are put in the order given; the values are only their indices.
     */
    private static List<String> keysInOrder(String... keys) {
        Map<String, Integer> map = new Java6HashMap<>();
        for (int i = 0; i < keys.length; i++)
            map.put(keys[i], i);
        return new ArrayList<>(map.keySet());
    }

    @Test
    void java6HashMapIteratesInJdk6Order() {
        // JDK 6 bucket (h ^ h>>>7 ^ h>>>4) & 15: a=7, b=4, c=5, d=2; "Aa" and "BB" share hashCode 2112 -> bucket 4,
        // each new entry goes to the head of the chain. (Java 8 HashMap: Aa, BB, a, b, c, d.)
        assertEquals(List.of("d", "BB", "Aa", "b", "c", "a"), keysInOrder("a", "b", "c", "d", "Aa", "BB"));

        // the 13th entry doubles the table to 32: f=0 g=1 d=2 e=3 b=4 c=5 a=7 j=12 k=13 h=14 i=15, Aa/BB=20;
        // the transfer re-inserts the chain BB,Aa head first, which reverses it
        assertEquals(List.of("f", "g", "d", "e", "b", "c", "a", "j", "k", "h", "i", "Aa", "BB"),
                keysInOrder("Aa", "BB", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k"));

        // replacing a value keeps the entry where it is
        Map<String, Integer> map = new Java6HashMap<>();
        map.put("a", 1);
        map.put("d", 2);
        // put returns the value it replaces.
        assertEquals(1, map.put("a", 3));
        assertEquals(3, map.get("a"));
        assertEquals(List.of("d", "a"), new ArrayList<>(map.keySet()));
    }

    @Test
    void fileMonitorReportsCreatedAndModifiedFilesOnly(@TempDir Path dir) throws Exception {
        File created = dir.resolve("created.txt").toFile();
        File touched = Files.createFile(dir.resolve("touched.txt")).toFile();
        File untouched = Files.createFile(dir.resolve("untouched.txt")).toFile();

        FileMonitor monitor = new FileMonitor(20);
        BlockingQueue<File> changes = new LinkedBlockingQueue<>();
        // Reports are queued so the test thread can wait for them with a timeout.
        monitor.addListener(changes::add);
        // This file does not exist yet when it is added; creating it later counts as a change.
        monitor.addFile(created);
        monitor.addFile(touched);
        monitor.addFile(untouched);

        Files.createFile(created.toPath());
        // Moved ten seconds forward rather than written to, so the change shows even with coarse
        // file time stamps.
        touched.setLastModified(touched.lastModified() + 10_000);

        Set<File> reported = new HashSet<>();
        // The report order is not fixed, so the two files are collected in a set.
        reported.add(changes.poll(5, TimeUnit.SECONDS));
        reported.add(changes.poll(5, TimeUnit.SECONDS));
        assertEquals(Set.of(created, touched), reported);
        // No third report within 200 ms: the untouched file stays quiet, and each change is
        // reported once.
        assertNull(changes.poll(200, TimeUnit.MILLISECONDS));
    }
}
