/*
 * Reduces an interleaved byte array of pixel triples to a 256-colour palette using a
 * self-organising network of 256 neurons. The constructor lays the neurons out as an even grey
 * ramp. quantize then runs four steps in fixed order: learn, which picks a winner with
 * selectWinner and pulls it and its index neighbours toward sampled pixels; then unbias; then
 * buildNetIndex; then buildColorMap. All methods share the network, bias, freq, netindex and
 * radpower arrays. findNearest relies on the green-sorted network and on netindex, so it only
 * gives meaningful answers after quantize.
 */
package com.renvevo.crop;

// Color quantizer using a neural network
class ColorQuantizer {
    protected int alphadec;
    /**
     * Per-neuron bias, scaled by 4096, which selectWinner shifts right by 12 and subtracts from a
     * distance; a neuron that wins gets less bias and so loses later biased contests more easily.
     */
    protected int[] bias;
    /**
     * Per-neuron win frequency starting at 256; every selectWinner call decays each entry by
     * 1/1024 and adds 64 to the plainly closest neuron.
     */
    protected int[] freq;
    /**
     * Maps a green value 0..255 to a start position in the green-sorted network; buildNetIndex
     * fills it and findNearest reads it.
     */
    protected int[] netindex;
    protected byte[] pixels;
    protected int length;
    protected int samplefac;
    /**
     * 256 neurons of four ints each: three colour components, held at 16 times byte scale during
     * learning, and a neuron number that unbias writes before sorting.
     */
    protected int[][] network;
    protected int[] radpower;


    public ColorQuantizer(byte[] pixels, int length, int sample)
    {
        netindex = new int[256];
        bias = new int[256];
        freq = new int[256];
        radpower = new int[32];

        this.pixels = pixels;
        this.length = length;
        samplefac = sample;

        network = new int[256][];
        for (int idx = 0; idx < 256; idx++) {
            network[idx] = new int[4];
            int arr[] = network[idx];

            // (idx << 12) / 256 equals idx * 16, so neuron 0 starts at 0 and neuron 255 at 4080,
            // spanning the whole scaled input range.
            arr[0] = arr[1] = arr[2] = (idx << 12) / 256;
            freq[idx] = 256;
            bias[idx] = 0;
        }
    }

    // Colour map
    public byte[] buildColorMap()
    {
        byte colormap[] = new byte[768];
        int index[] = new int[256];
        // Inverts the sort: network[i][3] is a neuron's number from before buildNetIndex, so
        // palette entry n holds original neuron n, which is the value findNearest returns.
        for (int i = 0; i < 256; i++)
            index[network[i][3]] = i;

        int k = 0;
        for (int j = 0; j < 256; j++) {
            int i = index[j];
            colormap[k++] = (byte)network[i][0];
            colormap[k++] = (byte)network[i][1];
            colormap[k++] = (byte)network[i][2];
        }

        return colormap;
    }
    /**
     * Selection-sorts neurons by green ascending, swapping all four fields so each neuron keeps
     * its recorded number, and fills netindex during the same pass.
     */
    public void buildNetIndex()
    {
        int previouscol = 0;
        int startpos = 0;
        for (int i = 0; i < 256; i++)
        {
            int arr[] = network[i];
            int smallpos = i;
            int smallval = arr[1]; // Index on g
            // Find smallest in i..255
            for (int j = i + 1; j < 256; j++)
            {
                int arr2[] = network[j];
                if (arr2[1] < smallval) // Index on g
                {
                    smallpos = j;
                    smallval = arr2[1]; // Index on g
                }
            }
            int arr2[] = network[smallpos];
            // Swap the entries at i and smallpos
            if (i != smallpos)
            {
                int j = arr2[0];
                arr2[0] = arr[0];
                arr[0] = j;
                j = arr2[1];
                arr2[1] = arr[1];
                arr[1] = j;
                j = arr2[2];
                arr2[2] = arr[2];
                arr[2] = j;
                j = arr2[3];
                arr2[3] = arr[3];
                arr[3] = j;
            }
            // smallval entry is now in position i
            if (smallval != previouscol)
            {
                int endpos = i;
                // Because + binds tighter than >>, this stores the midpoint of the run that shared
                // the previous green; greens skipped in between point at i. Example: greens
                // 0,0,0,5 at positions 0..3 give netindex[0] = (0+3)>>1 = 1 and netindex[1..4] =
                // 3.
                netindex[previouscol] = startpos + endpos >> 1;
                for (int j = previouscol + 1; j < smallval; j++)
                    netindex[j] = i;
                previouscol = smallval;
                startpos = endpos;
            }
        }

        // The last run ends at 255, and every green above the largest one present maps to the
        // final position.
        netindex[previouscol] = startpos + 255 >> 1;
        for (int i = previouscol + 1; i < 256; i++)
            netindex[i] = 255;
    }

    // Main Learning Loop
    public void learn()
    {
        if(this.length < 1509)
            samplefac = 1;

        // A larger sampling factor gives a larger divisor, so alpha decays more slowly when fewer
        // samples are taken; factor 1 gives 30 and factor 10 gives 33.
        alphadec = 30 + (samplefac - 1) / 3;

        byte[] p = pixels;
        int pix = 0;

        // lim is the number of samples taken, and sample is the count between decays, giving about
        // a hundred decays. Example: 300000 bytes at factor 1 give lim 100000 and a decay every
        // 1000 samples.
        int lim = length / (samplefac * 3);
        int sample = lim / 100;

        int alpha = 1024;

        // radius is held at 64 times rad, so rad = radius >> 6 starts at 32, the length of
        // radpower.
        int radius = 2048;
        int rad = 32;

        // Initial falloff for radius 32: distance 0 gets 1024 * 256 = 262144, the divisor in
        // alterNeighbours, so the full alpha applies; distance 31 gets 1024 * 15 = 15360.
        for (int j = 0; j < 32; j++)
            radpower[j] = alpha * (((1024 - j * j) * 256) / 1024);

        int step = 0;
        // Every step is a multiple of three (1497 = 3 × 499, 1473 = 3 × 491, 1461 = 3 × 487, 1509
        // = 3 × 503), so pix advances by whole pixels. The branch depends on which of 499, 491 and
        // 487 first fails to divide length.
        if (length < 1509) {
            step = 3;
        }
        else if (length % 499 != 0) {
            step = 1497;
        }
        else if (length % 491 != 0) {
            step = 1473;
        }
        else if (length % 487 != 0) {
            step = 1461;
        }else {
            step = 1509;
        }

        for (int i2 = 0; i2 < lim;)
        {
            // Shifting left by 4 multiplies each byte by 16, matching the neurons' scale.
            int r = (p[pix + 0] & 255) << 4;
            int g = (p[pix + 1] & 255) << 4;
            int b = (p[pix + 2] & 255) << 4;

            int j = selectWinner(r, g, b);

            alterSingle(alpha, j, r, g, b);
            if (rad != 0)
                alterNeighbours(rad, j, r, g, b);

            pix += step;
            // Wrapping by length keeps the strided scan spread over the whole array instead of
            // restarting at the first pixel.
            if (pix >= length)
            {
                pix -= length;
            }

            i2++;
            // When lim is below 100, lim / 100 is 0; forcing 1 avoids division by zero and decays
            // after every sample.
            if (sample == 0)
                sample = 1;
            if (i2 % sample == 0)   // Decrease alpha and radius
            {
                // Alpha loses 1/alphadec and radius 1/30 per decay; a rad below 2 becomes 0, so
                // only the winner moves from then on.
                alpha -= alpha / alphadec;
                radius -= radius / 30;
                rad = radius >> 6;
                if (rad <= 1)
                    rad = 0;
                for (int i1 = 0; i1 < rad; i1++)
                    radpower[i1] = alpha * (((rad * rad - i1 * i1) * 256) / (rad * rad));

            }
        }

    }

    // Search for RGB values 0..255 (after net is unbiased) and return colour index
    public int findNearest(int r, int g, int b)
    {
        // 1000 exceeds 765, the largest sum of three differences between values in 0..255, so the
        // first neuron examined becomes the first candidate.
        int bestdist = 1000;
        int best = -1;
        // The search starts at netindex[g] and walks up with i and down with j together. Each
        // direction stops once its green gap alone reaches the best total, since the green sort
        // means no entry further that way can be closer.
        int cindx = netindex[g];
        int i = cindx;
        for(int j = i - 1; i < 256 || j >= 0;)
        {
            if(i < 256)
            {
                int arr[] = network[i];
                int g1 = arr[1] - g;
                if(g1 >= bestdist)
                    i = 256;
                else
                {
                    i++;
                    if(g1 < 0)
                        g1 = -g1;
                    int dist1 = arr[0] - r;
                    if(dist1 < 0)
                        dist1 = -dist1;
                    // Distance is a sum of absolute differences; the blue term is computed only
                    // while red plus green still beats the best.
                    int dist2 = dist1 + g1;
                    if(dist2 < bestdist)
                    {
                        int dist3 = arr[2] - b;
                        if(dist3 < 0)
                            dist3 = -dist3;
                        dist1 = dist2 + dist3;
                        if(dist1 < bestdist)
                        {
                            bestdist = dist1;
                            best = arr[3];
                        }
                    }
                }
            }
            if(j >= 0)
            {
                int arr[] = network[j];
                int g1 = g - arr[1];
                if(g1 >= bestdist)
                    j = -1;
                else
                {
                    j--;
                    if(g1 < 0)
                        g1 = -g1;
                    int dist1 = arr[0] - r;
                    if(dist1 < 0)
                        dist1 = -dist1;
                    int dist2 = dist1 + g1;
                    if(dist2 < bestdist)
                    {
                        int dist3 = arr[2] - b;
                        if(dist3 < 0)
                            dist3 = -dist3;
                        dist1 = dist2 + dist3;
                        if(dist1 < bestdist)
                        {
                            bestdist = dist1;
                            best = arr[3];
                        }
                    }
                }
            }
        }

        return best;
    }
    /**
     * Returns the 768-byte palette. buildNetIndex needs the byte-range values and numbers written
     * by unbias, and buildColorMap needs the numbers the sort carried along.
     */
    public byte[] quantize()
    {
        // Learn
        learn();
        // Unbias
        unbias();
        // Sort into net index
        buildNetIndex();
        // Return palette
        return buildColorMap();
    }

    // Unbias network to give byte values 0..255 and record position i to prepare for sort
    public void unbias()
    {
        for (int i = 0; i < 256; i++)
        {
            // Shifting right by 4 undoes the ×16 scale of the inputs and initial values.
            network[i][0] = network[i][0] >> 4;
            network[i][1] = network[i][1] >> 4;
            network[i][2] = network[i][2] >> 4;
            network[i][3] = i; // record colour no
        }
    }

    // Move adjacent neurons by precomputed alpha*(1-((i-j)^2/[r]^2)) in radpower[|i-j|]
    protected void alterNeighbours(int rad, int i, int r, int g, int b)
    {
        // lo and hi are exclusive bounds clamped to -1 and 256, so j and k stay in 0..255, and m
        // is the current distance from i used to index radpower.
        int lo = i - rad;
        if (lo < -1)
            lo = -1;
        int hi = i + rad;
        if (hi > 256)
            hi = 256;

        int j = i + 1;
        int k = i - 1;
        int m = 1;
        while ((j < hi) || (k > lo))
        {
            int a = radpower[m++];
            if (j < hi)
            {
                int p[] = network[j++];
                try
                {
                    // radpower holds alpha times a 0..256 falloff, so dividing by 262144 (1024 ×
                    // 256) turns it into a fraction. Example: alpha 1024 at distance 1 with radius
                    // 32 gives a = 261120, and a component 1000 below the target rises by 996.
                    p[0] -= a * (p[0] - r) / 262144;
                    p[1] -= a * (p[1] - g) / 262144;
                    p[2] -= a * (p[2] - b) / 262144;
                }
                catch(Exception e) { }
            }
            if (k > lo)
            {
                int p[] = network[k--];
                try
                {
                    p[0] -= a * (p[0] - r) / 262144;
                    p[1] -= a * (p[1] - g) / 262144;
                    p[2] -= a * (p[2] - b) / 262144;
                }
                catch(Exception e) { }
            }
        }
    }

    // Move neuron i towards biased (r,g,b) by factor alpha
    protected void alterSingle(int alpha, int i, int r, int g, int b)
    {
        int[] n = network[i]; // Alter hit neuron
        // At alpha 1024 the winner jumps straight to the input; with alpha 512, n = 100 and r =
        // 200, n becomes 100 + 512 * 100 / 1024 = 150.
        n[0] -= alpha * (n[0] - r) / 1024;
        n[1] -= alpha * (n[1] - g) / 1024;
        n[2] -= alpha * (n[2] - b) / 1024;
    }

    // Search for biased RGB values, update frequencies and biases, and return the winning neuron
    protected int selectWinner(int r, int g, int b)
    {
        int i = 0;
        int besti = -1;
        int bestbiasdist = 0x7fffffff; // Max int
        int bestd = 0x7fffffff; // Max int
        int bestbiaspos = -1;
        // bestbiaspos tracks the plainly closest neuron, while besti tracks the lowest distance
        // minus bias >> 12; only besti is returned and moved.
        while(i < 256)
        {
            int arr[] = network[i];
            int n1 = arr[0] - r;
            if(n1 < 0)
                n1 = -n1;
            int n2 = arr[1] - g;
            if(n2 < 0)
                n2 = -n2;
            n1 += n2;
            n2 = arr[2] - b;
            if(n2 < 0)
                n2 = -n2;
            n1 += n2;
            if(n1 < bestd)
            {
                bestd = n1;
                bestbiaspos = i;
            }
            int biasdist = n1 - (bias[i] >> 12);
            if(biasdist < bestbiasdist)
            {
                bestbiasdist = biasdist;
                besti = i;
            }
            // Each neuron's freq loses 1/1024 and that amount, times 1024, is added to its bias,
            // which raises the chances of neurons that rarely win.
            n2 = freq[i] >> 10;
            freq[i] -= n2;
            bias[i] += n2 << 10;
            i++;
        }

        // The plainly closest neuron gains 64 frequency and loses 65536 bias, which is 16 distance
        // units after the >> 12.
        freq[bestbiaspos] += 64;
        bias[bestbiaspos] -= 65536;
        return besti;
    }
}
