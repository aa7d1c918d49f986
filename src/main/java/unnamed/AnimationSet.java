/*
 * Reads a composite sprite from one resource entry and draws it as a set of ImageSheet frames.
 * load parses part groups (a frame id and signed x, y offsets per part), then sequences (a
 * bounding box, an optional hit box and a list of part-group numbers), then four extents. It
 * stores the result in cache[index] and versionSrc in versions[index], then fetches the ImageSheet
 * named by the entry's module byte. draw turns a sequence and a position into one part group and
 * draws each part through that ImageSheet, mirroring offsets when flip bits are set. versions must
 * be allocated alongside cache.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Composite sprite. Each sequence entry names a part group, and each part is an ImageSheet frame
 * drawn at a byte offset. Loaded sprites are kept by index in the static cache, which must be
 * allocated before load is called.
 */
public final class AnimationSet
{
    /**
     * Version per cache slot; a cache hit overwrites it with versionSrc unless it already holds 1.
     */
    public static int[] versions;
    public static AnimationSet[] cache;

    private short partGroupCount;
    public short[] partCounts;
    public short[][] partIndices;
    /**
     * Signed byte offsets, so each part sits between -128 and 127 pixels from the draw point.
     */
    public byte[][] partDx;
    public byte[][] partDy;

    public short sequenceCount;
    public short[] sequenceLengths;
    public short[][] sequenceParts;

    public byte[] boxLeft;
    public byte[] boxRight;
    public byte[] boxTop;
    public byte[] boxBottom;
    public byte[] hitLeft;
    public byte[] hitRight;
    public byte[] hitTop;
    public byte[] hitBottom;

    public short extentLeft;
    public short extentRight;
    public short extentTop;
    public short extentBottom;

    /**
     * Read from a signed byte; it selects the ImageSheet and is passed to ImageSheet.setCacheState
     * on cache hits.
     */
    private short moduleId;
    public ImageSheet renderer;

    private AnimationSet() {}

    /**
     * Bit 31 of frame mirrors horizontally, bit 30 vertically, and the low 16 bits pick the
     * sequence, so bits 16 to 29 are dropped. group is a position in that sequence, and its stored
     * value names the part group drawn.
     */
    public final void draw(Graphics g, int x, int y, int frame, int group, int anchor)
    {
        int flipX = frame & 0x80000000;  // 水平镜像
        int flipY = frame & 0x40000000;  // 垂直镜像
        frame &= 0x0000FFFF;

        // These lookups run before the try, so an out-of-range frame or group throws to the
        // caller.
        short partGroup = sequenceParts[frame][group];
        short partGroupCount = partCounts[partGroup];

        try
        {
            for (int part = 0; part < partGroupCount; part++)
            {
                // The mask reads the stored short as unsigned (ids up to 65535) and keeps the id
                // below bit 16, so ORing in the flip bits leaves it intact.
                int partId = partIndices[partGroup][part] & 0x0000FFFF;
                int offsetX = partDx[partGroup][part];
                int offsetY = partDy[partGroup][part];
                // Example: a part with dx 5 under a horizontal flip is drawn at x - 5, mirroring
                // the layout about the draw point.
                offsetX = (flipX != 0) ? -offsetX : offsetX;
                offsetY = (flipY != 0) ? -offsetY : offsetY;

                renderer.drawFrame(g, x + offsetX, y + offsetY, partId | flipX | flipY, anchor);
            }
        }
        catch (Exception exception)
        {
            // An exception skips the remaining parts of this group; it is printed, not rethrown.
            exception.printStackTrace();
        }
    }

    public static AnimationSet load(String fileName, int index, int versionSrc, int[] paletteSwap)
    {
        // A cached sprite is reused without reading the file; only its version bookkeeping
        // changes.
        if (cache[index] != null )
        {
            if (versions[index] != 1)
            {
                versions[index] = versionSrc;
            }

            ImageSheet.setCacheState(cache[index].moduleId, versionSrc);

            return cache[index];
        }

        AnimationSet sequence = new AnimationSet();

        try
        {
            // index selects both the entry inside fileName and the cache slot.
            InputStream inputStream = ResourceReader.openEntryUnchecked(fileName, index);

            // skip the leading byte
            ResourceReader.readByte(inputStream);

            // read the module index
            sequence.moduleId = (short) ResourceReader.readByte(inputStream);

            // read parts arrays
            sequence.partGroupCount = ResourceReader.readShort(inputStream);
            // A negative count from the file makes the allocation throw, which the catch below
            // turns into a null result.
            sequence.partCounts = new short[sequence.partGroupCount];
            sequence.partIndices = new short[sequence.partGroupCount][];
            sequence.partDx = new byte[sequence.partGroupCount][];
            sequence.partDy = new byte[sequence.partGroupCount][];

            for (int i = 0; i < sequence.partGroupCount; i++)
            {
                sequence.partCounts[i] = ResourceReader.readShort(inputStream);
                sequence.partIndices[i] = new short[sequence.partCounts[i]];
                sequence.partDx[i] = new byte[sequence.partCounts[i]];
                sequence.partDy[i] = new byte[sequence.partCounts[i]];

                for (int j = 0; j < sequence.partCounts[i]; j++)
                {
                    // Each part is three values in order: a short frame id, then a signed x offset
                    // byte and a signed y offset byte.
                    sequence.partIndices[i][j] = ResourceReader.readShort(inputStream);
                    sequence.partDx[i][j] = ResourceReader.readByte(inputStream);
                    sequence.partDy[i][j] = ResourceReader.readByte(inputStream);
                }
            }

            // read sequence arrays
            sequence.sequenceCount = ResourceReader.readShort(inputStream);
            sequence.boxLeft = new byte[sequence.sequenceCount];
            sequence.boxRight = new byte[sequence.sequenceCount];
            sequence.boxTop = new byte[sequence.sequenceCount];
            sequence.boxBottom = new byte[sequence.sequenceCount];
            sequence.hitLeft = new byte[sequence.sequenceCount];
            sequence.hitRight = new byte[sequence.sequenceCount];
            sequence.hitTop = new byte[sequence.sequenceCount];
            sequence.hitBottom = new byte[sequence.sequenceCount];
            sequence.sequenceLengths = new short[sequence.sequenceCount];
            sequence.sequenceParts = new short[sequence.sequenceCount][];

            for (int i = 0; i < sequence.sequenceCount; i++)
            {
                sequence.boxLeft[i] = ResourceReader.readByte(inputStream);
                sequence.boxRight[i] = ResourceReader.readByte(inputStream);
                sequence.boxTop[i] = ResourceReader.readByte(inputStream);
                sequence.boxBottom[i] = ResourceReader.readByte(inputStream);

                // A flag decides whether a hit box follows; without one the hit box is empty.
                boolean hasHitBox = ResourceReader.readBoolean(inputStream);
                if (hasHitBox)
                {
                    sequence.hitLeft[i] = ResourceReader.readByte(inputStream);
                    sequence.hitRight[i] = ResourceReader.readByte(inputStream);
                    sequence.hitTop[i] = ResourceReader.readByte(inputStream);
                    sequence.hitBottom[i] = ResourceReader.readByte(inputStream);
                }
                else
                {
                    sequence.hitLeft[i] = 0;
                    sequence.hitRight[i] = 0;
                    sequence.hitTop[i] = 0;
                    sequence.hitBottom[i] = 0;
                }

                sequence.sequenceLengths[i] = ResourceReader.readShort(inputStream);
                sequence.sequenceParts[i] = new short[sequence.sequenceLengths[i]];

                for (int j = 0; j < sequence.sequenceLengths[i]; j++)
                {
                    sequence.sequenceParts[i][j] = (short)(ResourceReader.readByte(inputStream));

                    // readByte yields a signed value; adding 256 maps negative bytes to 128..255,
                    // so a byte read as -56 becomes 200.
                    if (sequence.sequenceParts[i][j] < 0)
                    {
                        sequence.sequenceParts[i][j] += 0xFF + 1;
                    }
                }
            }

            // Four shorts end the entry: the left, right, top and bottom extents drawn.
            sequence.extentLeft = ResourceReader.readShort(inputStream);
            sequence.extentRight = ResourceReader.readShort(inputStream);
            sequence.extentTop = ResourceReader.readShort(inputStream);
            sequence.extentBottom = ResourceReader.readShort(inputStream);

            // The sprite is cached before the stream is closed and its ImageSheet fetched, so an
            // exception from either step leaves it cached while this call returns null.
            cache[index] = sequence;
            inputStream.close();
            sequence.renderer = ImageSheet.get(sequence.moduleId, versionSrc, paletteSwap);
            versions[index] = versionSrc;

            return sequence;
        }
        catch (Exception exception)
        {
            // Any read failure, including a truncated entry, is printed and reported as null.
            exception.printStackTrace();
            return null;
        }
    }
}
