package hu.zaldetra.photowarp2;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

//************************************************************************
// The animated GIF encoder the view renders the warp with: Glide's AnimatedGifEncoder under the
// name the view uses.
class GifEncoder extends AnimatedGifEncoder
{
}
