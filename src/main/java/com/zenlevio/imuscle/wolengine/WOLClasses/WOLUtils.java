package com.zenlevio.imuscle.wolengine.WOLClasses;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public  class WOLUtils{

    public static int byteArrayToInt(byte[] b, int offset) {    // переводит 4 байта массива начиная с offset в int
        return byteArrayToIntWithLength(b, offset, 4);
    }

    /**
     * Little-endian; length must be 1 to 4, since Java masks the shift of 32 to 0. Example: bytes
     * {0x01, 0x02} with length 2 give 0x0201 = 513; four bytes with a top byte of 0x80 or more
     * give a negative int.
     */
    public static int byteArrayToIntWithLength(byte[] b, int offset, int length) {  // переводит length байт массива начиная с offset в int (младший байт первый)

        int value = 0;
        for (int i = 0; i < length; i++) {
            value += (b[i + offset] & 0xFF) << (i * 8);
        }
        return value;
    }

    /**
     * Reads until end of stream in 1 MiB chunks; the stream is not closed here.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {       // вычитывает все данные из входящего потока байтов и возвращает массив
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {        // читает данные из потока пока не вернется -1 (то есть поток закончился)
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Changes and returns the first array; indices 2, 5 and 8 are untouched. Example: matrix[0] =
     * 0, merge[0] = 5 gives 5; matrix[1] = 2, merge[1] = -1 gives -1. A real bound of 0 is also
     * replaced.
     */
    public static float[] addBoundsToBounds(float matrix[], float mergeWithMatrix[]) { // объединяет границы: по индексам 0, 3, 6 берёт большее, по 1, 4, 7 меньшее; нулевые значения замещаются
        if (matrix[0]<mergeWithMatrix[0] || matrix[0] == 0.0f) matrix[0] = mergeWithMatrix[0];
        if (matrix[1]>mergeWithMatrix[1] || matrix[1] == 0.0f) matrix[1] = mergeWithMatrix[1];
        if (matrix[3]<mergeWithMatrix[3] || matrix[3] == 0.0f) matrix[3] = mergeWithMatrix[3];
        if (matrix[4]>mergeWithMatrix[4] || matrix[4] == 0.0f) matrix[4] = mergeWithMatrix[4];
        if (matrix[6]<mergeWithMatrix[6] || matrix[6] == 0.0f) matrix[6] = mergeWithMatrix[6];
        if (matrix[7]>mergeWithMatrix[7] || matrix[7] == 0.0f) matrix[7] = mergeWithMatrix[7];
        return matrix;
    }
}
