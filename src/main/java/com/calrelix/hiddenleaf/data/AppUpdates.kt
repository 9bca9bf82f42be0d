package com.calrelix.hiddenleaf.data

/** `owner/name` of the app's GitHub repository. */
const val REPO: String = "example-dev/HiddenLeaf"

/** Web link to the app's GitHub repository. */
const val REPO_URL: String = "https://github.com/$REPO"
