// Stand-in for WorldEdit's com.sk89q.worldedit.extent.clipboard.io.BuiltInClipboardFormat. The
// file is the stand-in's own, not Sponge's: gzip of a header, the region's corners, the origin,
// then each block that is not air (position and block-data string).
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BlockState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public enum BuiltInClipboardFormat {
    SPONGE_V3_SCHEMATIC;

    private static final String HEADER = "standin-schematic-1";

    public ClipboardWriter getWriter(OutputStream outputStream) throws IOException {
        DataOutputStream out = new DataOutputStream(new GZIPOutputStream(outputStream));
        return new ClipboardWriter() {
            @Override
            public void write(Clipboard clipboard) throws IOException {
                List<BlockVector3> solid = new ArrayList<>();
                for (BlockVector3 position : clipboard.getRegion()) {
                    if (!clipboard.getBlock(position).isAir()) {
                        solid.add(position);
                    }
                }
                out.writeUTF(HEADER);
                writeVector(clipboard.getRegion().getMinimumPoint());
                writeVector(clipboard.getRegion().getMaximumPoint());
                writeVector(clipboard.getOrigin());
                out.writeInt(solid.size());
                for (BlockVector3 position : solid) {
                    writeVector(position);
                    out.writeUTF(clipboard.getBlock(position).getAsString());
                }
            }

            private void writeVector(BlockVector3 vector) throws IOException {
                out.writeInt(vector.x());
                out.writeInt(vector.y());
                out.writeInt(vector.z());
            }

            @Override
            public void close() throws IOException {
                out.close();
            }
        };
    }

    public ClipboardReader getReader(InputStream inputStream) throws IOException {
        DataInputStream in = new DataInputStream(new GZIPInputStream(inputStream));
        return new ClipboardReader() {
            @Override
            public Clipboard read() throws IOException {
                // Anything but this format, real Sponge schematics included, fails with an
                // IOException, where WorldEdit's format reads Sponge files.
                if (!HEADER.equals(in.readUTF())) {
                    throw new IOException("No es un esquematico del stand-in");
                }
                BlockArrayClipboard clipboard = new BlockArrayClipboard(new CuboidRegion(null, readVector(), readVector()));
                clipboard.setOrigin(readVector());
                for (int i = in.readInt(); i > 0; i--) {
                    clipboard.setBlock(readVector(), new BlockState(in.readUTF()));
                }
                return clipboard;
            }

            private BlockVector3 readVector() throws IOException {
                return BlockVector3.at(in.readInt(), in.readInt(), in.readInt());
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }
}
