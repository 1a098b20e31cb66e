package app.adapter;

public class PostDetailAdapter {
}
