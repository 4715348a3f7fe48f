// Stand-in for the ng core bundle, which is not part of this project: ScNgBootFilter only checks that it is there.
