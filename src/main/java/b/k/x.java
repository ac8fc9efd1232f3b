package b.k;

@b.l(a = "\0\u0010\n\0\n\u0002\u0018\u0002\n\u0002\u0010\f\n\u0002\u0010\r\n\0\u001a\u0010\u0010\0\u001a\b\u0012\u0004\u0012\u00020\u00020\u0001*\u00020\u0003\u00a8\u0006\u0004", b = {"toSortedSet",
    "Ljava/util/SortedSet;", "", "", "kotlin-stdlib"})
class x extends w {
}
