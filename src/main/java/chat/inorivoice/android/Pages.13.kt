package chat.inorivoice.android
