/*
 * Builds the expansion file in two passes. The first pass writes the zip into memory with an empty
 * padding entry, only to learn its size. The second pass writes it to disk with that entry filled
 * with zeros up to the target size. Because the headers are the same in both passes, only the zero
 * bytes differ. Each test's obb path is a symbolic link to this one file, not a copy.
 */
package com.zenlevio.imuscle;

import android.content.Context;

import com.zenlevio.imuscle.helpers.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The placeholder data pack (stubs/pack) as the expansion file a device holds: a zip of stored entries
 * padded to exactly Utils.PACK_SIZE bytes, written once per run under the build folder.
 */
public class DataPack {

    public static final String FILE_NAME = "main.19.com.the3d4medical.imuscle2.smartphones.obb";

    private static final Path PACK_DIR = new File("stubs/pack").toPath();
    private static final String PADDING = "padding";
    /**
     * One 64 KiB buffer serves both the CRC pass and the write pass, so the padding is never held
     * in memory whole.
     */
    private static final byte[] ZEROS = new byte[1 << 16];

    private static File sPack;

    // Links the expansion file into the obb folder (Utils.getContentPath) of this test's storage.
    public static File install(Context context) throws IOException {
        File obb = new File(Utils.getContentPath(context), FILE_NAME);
        obb.getParentFile().mkdirs();
        // createSymbolicLink fails if the path already exists, so a link or file left by an
        // earlier test is removed first.
        Files.deleteIfExists(obb.toPath());
        Files.createSymbolicLink(obb.toPath(), pack().toPath());
        return obb;
    }

    private static synchronized File pack() throws IOException {
        if (sPack == null) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(PACK_DIR)) {
                // Sorting fixes the entry order, so the bytes come out the same on every run.
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            ByteArrayOutputStream unpadded = new ByteArrayOutputStream();
            write(unpadded, files, 0);
            File pack = new File(buildDir(), FILE_NAME);
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(pack))) {
                // If the unpadded zip were larger than PACK_SIZE, the padding would be negative
                // and ZipEntry.setSize would throw IllegalArgumentException.
                write(out, files, Utils.PACK_SIZE - unpadded.size());
            }
            sPack = pack;
        }
        return sPack;
    }

    private static void write(OutputStream out, List<Path> files, long padding) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path file : files) {
                byte[] data = Files.readAllBytes(file);
                CRC32 crc = new CRC32();
                crc.update(data);
                // Names are relative to stubs/pack and use '/', as zip requires, e.g.
                // stubs/pack/gfx/a.png is stored as gfx/a.png.
                zip.putNextEntry(stored(PACK_DIR.relativize(file).toString().replace(File.separatorChar, '/'), data.length, crc));
                zip.write(data);
            }
            CRC32 crc = new CRC32();
            // A STORED entry needs its CRC before putNextEntry, so the zeros are fed to the CRC
            // first and written afterwards.
            for (long left = padding; left > 0; left -= ZEROS.length) {
                crc.update(ZEROS, 0, (int) Math.min(left, ZEROS.length));
            }
            zip.putNextEntry(stored(PADDING, padding, crc));
            for (long left = padding; left > 0; left -= ZEROS.length) {
                zip.write(ZEROS, 0, (int) Math.min(left, ZEROS.length));
            }
        }
    }

    /**
     * ZipOutputStream rejects a STORED entry without size, compressed size and CRC, so all three
     * are set before the entry is added.
     */
    private static ZipEntry stored(String name, long size, CRC32 crc) {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc.getValue());
        return entry;
    }

    // The build folder: the parent of test-classes
    private static File buildDir() throws IOException {
        try {
            return new File(ClassLoader.getSystemResource("robolectric.properties").toURI()).getParentFile().getParentFile();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }
}
