/**
 * Builds a 256-entry permutation from the first six key entries and uses it to rewrite the first
 * len entries of buf in place. When encoding, each output is the permuted value of the input byte
 * plus a running sum, mod 256, of the earlier input bytes. When decoding, the inverse table is
 * applied, the same running sum is subtracted, and the recovered byte is added to the sum, so the
 * same key undoes an encode. Action 0 encodes and any other value decodes.
 */
public class Ugly_code {

    static void genperm(Unsigned_Byte key[], Unsigned_Byte perm[], int len) {
        int i;

        Unsigned_Byte reg[] = new Unsigned_Byte[16];// local reg[]
        int regp = 0;
        for (i = 0; i < 16; i++)

        {
            reg[i] = new Unsigned_Byte(key[i % 6]);
        }

        // perm[i] = i

        for (i = 0; i < len; i++)
            perm[i] = new Unsigned_Byte(i);

        for (i = 0; i < len - 1; i++) {

            reg[regp] = new Unsigned_Byte(((reg[regp].getRaw() + perm[reg[(regp + 7) & 0xf].getRaw()].getRaw()) &
                    0xff));

            // val always falls between i and len-1, so each swap only touches positions not yet
            // fixed; for example, with len 256 and i 250 the remainder is 0..5, giving val 250 to
            // 255.
            int val = len - 1 - (reg[regp].getRaw() % (len - i));

            regp = (regp + 1) & 0xf;
            int t = (perm[i].getRaw());
            perm[i] = perm[val];
            perm[val] = new Unsigned_Byte(t);
        }
    }

    static void ugly_code(Unsigned_Byte key[], Unsigned_Byte buf[], int len, int action) {

        int i = 0;
        int sb;
        Unsigned_Byte pkey[] = new Unsigned_Byte[6];
        Unsigned_Byte perm[] = new Unsigned_Byte[256];
        Unsigned_Byte iperm[] = new Unsigned_Byte[256];

        for (int index = 0; index < 6; index++)
            pkey[index] = new Unsigned_Byte(key[index]);

        genperm(pkey, perm, 256);

        for (i = 0; i < 256; i++)
            iperm[perm[i].getRaw()] = new Unsigned_Byte(i);

        int sum = 0;
        if (action == 0) // encode
        {
            for (i = 0; i < len; i++) {
                sb = buf[i].getRaw();
                buf[i] = perm[(buf[i].getRaw() + sum) & 0xff];
                sum = (sum + (sb)) & 0xff;
            }
        } else {
            for (i = 0; i < len; i++) {
                buf[i] = new Unsigned_Byte((iperm[buf[i].getRaw()].getRaw() - sum) & 0xff);
                sum = (sum + (buf[i].getRaw())) & 0xff;
            }
        }
    }

}
