package crc;

/** CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR. */
public class Crc16 {

   public short computeCrc(byte[] data, int offset, int length) {
      int crc = 0xffff;
      for (int i = offset; i < offset + length; i++) {
         crc ^= (data[i] & 0xff) << 8;
         for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
         }
      }
      return (short) crc;
   }
}
