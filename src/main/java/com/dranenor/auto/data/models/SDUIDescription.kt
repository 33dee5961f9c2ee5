package com.dranenor.auto.data.models

// A card's description: nothing in the app reads its members
class SDUIDescription
