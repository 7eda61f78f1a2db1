/*
 * Reads the base metadata, skips two bytes and one int, then keeps the next big-endian int as
 * count.
 */
package mojo;

public final class SizedAssetFile extends AssetFile {
    public int count;

    @Override
    public void readMetadata(BitStreamReader bitStreamReader, String s) {
        super.readMetadata(bitStreamReader, s);
        bitStreamReader.readByte();
        bitStreamReader.readByte();
        bitStreamReader.readInt();
        this.count = bitStreamReader.readInt();
    }
}
